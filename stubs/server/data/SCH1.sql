-- list: schite
-- name: Schițe ale cărților Bibliei (probă)
-- version: 1
CREATE TABLE SCH1 (ID INTEGER PRIMARY KEY, BOK INTEGER, TTL TEXT, TXT TEXT);
INSERT INTO SCH1 (BOK, TTL, TXT) VALUES
(1, 'Geneza', '<h3>Geneza: începuturile</h3><ol><li>Creația (1:1-2:3)</li><li>Omul și căderea (2:4-3:24)</li><li>De la Adam la Noe (4-11)</li><li>Patriarhii: Avraam, Isaac, Iacov, Iosif (12-50)</li></ol>'),
(43, 'Ioan', '<h3>Evanghelia după Ioan</h3><ol><li>Prologul: Cuvântul (1:1-18)</li><li>Cartea semnelor (1:19-12:50)</li><li>Ultima cină și cuvântările de rămas-bun (13-17)</li><li>Patimile și învierea (18-21)</li></ol>');
