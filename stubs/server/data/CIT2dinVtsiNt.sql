-- list: citire
-- name: Plan de citire: Vechiul și Noul Testament (probă)
-- version: 1
-- Two rows a day: first the Old Testament verses (VRS1-VRS2), then a New Testament chapter.
CREATE TABLE CIT2dinVtsiNt (ID INTEGER PRIMARY KEY, MTH INTEGER, DAY INTEGER, BOK INTEGER, CHP1 INTEGER, CHP2 INTEGER,
    VRS1 INTEGER, VRS2 INTEGER);
WITH RECURSIVE d(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM d WHERE n < 365),
    k(t) AS (VALUES (0), (1))
INSERT INTO CIT2dinVtsiNt
SELECT 2 * n + t + 1, CAST(strftime('%m', '2024-01-01', '+' || n || ' days') AS INTEGER),
    CAST(strftime('%d', '2024-01-01', '+' || n || ' days') AS INTEGER),
    CASE t WHEN 0 THEN 1 ELSE 43 END, CASE t WHEN 0 THEN 1 + n % 2 ELSE 1 + n % 3 END, 0,
    CASE t WHEN 0 THEN 1 ELSE 0 END, CASE t WHEN 0 THEN 3 ELSE 0 END
FROM d, k ORDER BY n, t;
