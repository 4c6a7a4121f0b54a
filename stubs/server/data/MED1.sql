-- list: meditatii
-- name: Meditații zilnice (probă)
-- version: 1
-- One meditation for every day of the year (MTH 1-12, DAY), made from 2024, a leap year.
CREATE TABLE MED1 (ID INTEGER PRIMARY KEY, MTH INTEGER, DAY INTEGER, TXT TEXT);
WITH RECURSIVE d(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM d WHERE n < 365)
INSERT INTO MED1 (ID, MTH, DAY, TXT)
SELECT n + 1, CAST(strftime('%m', '2024-01-01', '+' || n || ' days') AS INTEGER),
    CAST(strftime('%d', '2024-01-01', '+' || n || ' days') AS INTEGER),
    '<h3>Meditația zilei ' || strftime('%d.%m', '2024-01-01', '+' || n || ' days') || '</h3><p>' ||
    CASE n % 3
        WHEN 0 THEN '„La început, Dumnezeu…” Fiecare zi nouă începe tot cu El.'
        WHEN 1 THEN 'Lumina strălucește în întuneric: nicio noapte nu este prea adâncă pentru ea.'
        ELSE 'Dumnezeu S-a odihnit în ziua a șaptea. Odihna este și ea un dar.'
    END || '</p>'
FROM d;
