-- list: studii
-- name: Studiu: Începuturi (probă)
-- version: 1
CREATE TABLE STD1 (ID INTEGER PRIMARY KEY, LES TEXT, SUB TEXT, TXT TEXT);
INSERT INTO STD1 (ID, LES, SUB, TXT) VALUES
(1, 'Lecția 1', 'Dumnezeu creează', '<h3>Dumnezeu creează</h3><p>Citiți Geneza 1:1-5. Ce face Dumnezeu în prima zi? Ce ne spune faptul că El creează prin cuvânt?</p>'),
(2, 'Lecția 2', 'Cuvântul S-a arătat', '<h3>Cuvântul S-a arătat</h3><p>Citiți Ioan 1:1-5 și comparați cu Geneza 1. Cine este Cuvântul și ce aduce El oamenilor?</p>');
