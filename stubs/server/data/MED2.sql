-- list: meditatii
-- name: Gânduri pentru fiecare zi (probă)
-- version: 1
CREATE TABLE MED2 (ID INTEGER PRIMARY KEY, MTH INTEGER, DAY INTEGER, TXT TEXT);
WITH RECURSIVE d(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM d WHERE n < 365)
INSERT INTO MED2 (ID, MTH, DAY, TXT)
SELECT n + 1, CAST(strftime('%m', '2024-01-01', '+' || n || ' days') AS INTEGER),
    CAST(strftime('%d', '2024-01-01', '+' || n || ' days') AS INTEGER),
    '<p>Gândul zilei ' || strftime('%d.%m', '2024-01-01', '+' || n || ' days') || ': Cuvântul era la început.</p>'
FROM d;
