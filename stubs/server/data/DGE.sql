-- list: dictionare
-- name: Greek-English Strong dictionary (sample)
-- version: 1
CREATE TABLE DGE (ID INTEGER PRIMARY KEY, WRD TEXT, CAT TEXT, DEF TEXT, PRN TEXT, ORG TEXT, USE TEXT, REF TEXT, Strong TEXT);
INSERT INTO DGE (WRD, CAT, DEF, PRN, ORG, USE, REF, Strong) VALUES
('ἀρχή', 'noun', 'a beginning, origin; also rule, authority.', 'arche', 'from archo, to begin', 'beginning', NULL, 'G746'),
('ἐν', 'prep.', 'in, within; of place, time or means.', 'en', 'a primary preposition', 'in, by, with', NULL, 'G1722'),
('θεός', 'noun', 'God; a deity.', 'theos', 'of uncertain origin', 'God', NULL, 'G2316'),
('ζωή', 'noun', 'life.', 'zoe', 'from zao, to live', 'life', NULL, 'G2222'),
('Ἰησοῦς', 'proper noun', 'Jesus; the Greek form of the Hebrew name Joshua.', 'Iesous', 'of Hebrew origin', 'Jesus', NULL, 'G2424'),
('λόγος', 'noun', 'a word, saying, reason; in John 1 the eternal Word.', 'logos', 'from lego, to say', 'word, Word', NULL, 'G3056'),
('φῶς', 'noun', 'light.', 'phos', 'from phao, to shine', 'light', NULL, 'G5457');
