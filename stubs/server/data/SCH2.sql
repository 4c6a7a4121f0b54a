-- list: schite
-- name: Schițe ale Noului Testament (probă)
-- version: 1
CREATE TABLE SCH2 (ID INTEGER PRIMARY KEY, BOK INTEGER, TTL TEXT, TXT TEXT);
INSERT INTO SCH2 (BOK, TTL, TXT) VALUES
(43, 'Ioan: semnele', '<h3>Cele șapte semne din Ioan</h3><ol><li>Apa făcută vin (2:1-11)</li><li>Vindecarea fiului slujbașului (4:46-54)</li></ol>');
