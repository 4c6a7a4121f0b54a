-- list: biblia
-- name: American Standard Version (sample)
-- version: 1
-- Genesis 1:1 and John 1:1 only: a fourth and fifth translation for the parallel view.
CREATE TABLE Books (ID INTEGER PRIMARY KEY, "Book number" INTEGER, "Book Short Title" TEXT);
INSERT INTO Books VALUES (1, 1, 'Gen'), (2, 43, 'John');
CREATE TABLE ASV (ID INTEGER PRIMARY KEY, BOK INTEGER, CHP INTEGER, VRS INTEGER, TYP TEXT, TXT TEXT);
INSERT INTO ASV (BOK, CHP, VRS, TYP, TXT) VALUES
(1, 1, 1, 'SCR', 'In the beginning God created the heavens and the earth.'),
(43, 1, 1, 'SCR', 'In the beginning was the Word, and the Word was with God, and the Word was God.');
