-- list: citire
-- name: Plan de citire pe săptămâni (probă)
-- version: 1
-- One row per week of the year (WEK 1-53); day d (1 = Sunday) reads book BOKd, chapters CHPd1-CHPd2.
CREATE TABLE CIT4pesaptamini (ID INTEGER PRIMARY KEY, WEK INTEGER,
    BOK1 INTEGER, CHP11 INTEGER, CHP12 INTEGER, BOK2 INTEGER, CHP21 INTEGER, CHP22 INTEGER,
    BOK3 INTEGER, CHP31 INTEGER, CHP32 INTEGER, BOK4 INTEGER, CHP41 INTEGER, CHP42 INTEGER,
    BOK5 INTEGER, CHP51 INTEGER, CHP52 INTEGER, BOK6 INTEGER, CHP61 INTEGER, CHP62 INTEGER,
    BOK7 INTEGER, CHP71 INTEGER, CHP72 INTEGER);
WITH RECURSIVE w(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM w WHERE n < 53)
INSERT INTO CIT4pesaptamini
SELECT n, n, 1, 1 + (n + 1) % 2, 0, 43, 1 + (n + 2) % 3, 0, 1, 1 + (n + 3) % 2, 0, 43, 1 + (n + 4) % 3, 0,
    1, 1 + (n + 5) % 2, 0, 43, 1 + (n + 6) % 3, 0, 1, 1 + (n + 7) % 2, 0
FROM w;
