-- list: biblia
-- name: Biblia Sacra Vulgata (sample)
-- version: 1
-- Genesis 1:1 and John 1:1 only: a fourth and fifth translation for the parallel view.
CREATE TABLE Books (ID INTEGER PRIMARY KEY, "Book number" INTEGER, "Book Short Title" TEXT);
INSERT INTO Books VALUES (1, 1, 'Gn'), (2, 43, 'Io');
CREATE TABLE VUL (ID INTEGER PRIMARY KEY, BOK INTEGER, CHP INTEGER, VRS INTEGER, TYP TEXT, TXT TEXT);
INSERT INTO VUL (BOK, CHP, VRS, TYP, TXT) VALUES
(1, 1, 1, 'SCR', 'In principio creavit Deus caelum et terram.'),
(43, 1, 1, 'SCR', 'In principio erat Verbum, et Verbum erat apud Deum, et Deus erat Verbum.');
