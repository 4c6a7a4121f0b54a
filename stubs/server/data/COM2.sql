-- list: comentarii
-- name: Comentariu la Evanghelia după Ioan (probă)
-- version: 1
CREATE TABLE COM2 (ID INTEGER PRIMARY KEY, BOK INTEGER, CHP INTEGER, VRS1 INTEGER, VRS2 INTEGER, TYP TEXT, TXT TEXT);
INSERT INTO COM2 (BOK, CHP, VRS1, VRS2, TYP, TXT) VALUES
(43, 1, 1, 3, 'COM', '<p>Cuvântul este veșnic, personal și divin: era, era la Dumnezeu, era Dumnezeu.</p>'),
(43, 1, 4, 5, 'COM', '<p>Viața și lumina sunt în Cuvânt; întunericul nu o poate stinge.</p>'),
(43, 2, 1, 3, 'COM', '<p>Cana: Isus Se arată în bucuria unei nunți, nu doar în templu.</p>');
