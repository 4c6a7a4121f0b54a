-- list: citire
-- name: Plan de citire: trei locuri pe zi (probă)
-- version: 1
CREATE TABLE CIT3din3locuri (ID INTEGER PRIMARY KEY, MTH INTEGER, DAY INTEGER, BOK1 INTEGER, CHP11 INTEGER, CHP12 INTEGER,
    BOK2 INTEGER, CHP21 INTEGER, CHP22 INTEGER, BOK3 INTEGER, CHP31 INTEGER, CHP32 INTEGER);
WITH RECURSIVE d(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM d WHERE n < 365)
INSERT INTO CIT3din3locuri
SELECT n + 1, CAST(strftime('%m', '2024-01-01', '+' || n || ' days') AS INTEGER),
    CAST(strftime('%d', '2024-01-01', '+' || n || ' days') AS INTEGER),
    1, 1 + n % 2, 0, 43, 1 + n % 3, 0, 1, 2 - n % 2, 0
FROM d;
