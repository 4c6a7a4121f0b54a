-- list: comentarii
-- name: Comentariu biblic (probă)
-- version: 1
CREATE TABLE COM1 (ID INTEGER PRIMARY KEY, BOK INTEGER, CHP INTEGER, VRS1 INTEGER, VRS2 INTEGER, TYP TEXT, TXT TEXT);
INSERT INTO COM1 (BOK, CHP, VRS1, VRS2, TYP, TXT) VALUES
(1, 1, 1, 2, 'COM', '<p>Biblia începe cu Dumnezeu: El există înaintea tuturor lucrurilor și le aduce pe toate la existență. Pământul este la început „pustiu și gol”, gata să primească ordinea zilelor care urmează.</p>'),
(1, 1, 3, 5, 'COM', '<p>Dumnezeu creează prin cuvânt: „Să fie lumină!” Lumina este numită bună și este despărțită de întuneric; așa apare ritmul zilei și al nopții.</p>'),
(1, 2, 1, 3, 'COM', '<p>Ziua a șaptea încheie creația. Dumnezeu nu obosește, ci „încetează” lucrarea și binecuvântează ziua, dându-i un rost aparte.</p>'),
(43, 1, 1, 5, 'COM', '<p>Ioan începe ca Geneza: „La început”. Cuvântul nu a fost creat, ci era deja la început, la Dumnezeu, și prin El s-au făcut toate. Lumina Lui strălucește în întuneric.</p>'),
(43, 2, 1, 3, 'COM', '<p>La nunta din Cana, lipsa vinului devine prilejul primului semn al lui Isus. Mama Lui aduce nevoia înaintea Lui.</p>'),
(43, 3, 1, 3, 'COM', '<p>Nicodim vine noaptea, cu respect, dar Isus îl duce direct la esențial: omul are nevoie de o naștere din nou ca să vadă Împărăția lui Dumnezeu.</p>');
