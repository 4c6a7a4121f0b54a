-- list: citire
-- name: Plan de citire: un capitol pe zi (probă)
-- version: 1
-- One reading for every day of the year (MTH 1-12, DAY); CHP2 = 0 means one chapter.
CREATE TABLE CIT1an (ID INTEGER PRIMARY KEY, MTH INTEGER, DAY INTEGER, BOK INTEGER, CHP1 INTEGER, CHP2 INTEGER);
WITH RECURSIVE d(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM d WHERE n < 365)
INSERT INTO CIT1an
SELECT n + 1, CAST(strftime('%m', '2024-01-01', '+' || n || ' days') AS INTEGER),
    CAST(strftime('%d', '2024-01-01', '+' || n || ' days') AS INTEGER),
    CASE n % 4 WHEN 0 THEN 1 ELSE 43 END, CASE n % 4 WHEN 0 THEN 1 ELSE n % 4 END, CASE n % 4 WHEN 0 THEN 2 ELSE 0 END
FROM d;
