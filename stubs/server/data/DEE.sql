-- list: dictionare
-- name: Hebrew-English Strong dictionary (sample)
-- version: 1
CREATE TABLE DEE (ID INTEGER PRIMARY KEY, WRD TEXT, CAT TEXT, DEF TEXT, PRN TEXT, ORG TEXT, USE TEXT, REF TEXT, Strong TEXT);
INSERT INTO DEE (WRD, CAT, DEF, PRN, ORG, USE, REF, Strong) VALUES
('אוֹר', 'noun', 'light; daylight.', 'owr', 'from to be luminous', 'light', NULL, 'H216'),
('אֱלֹהִים', 'noun', 'God; plural form of El.', 'elohim', 'plural of eloahh', 'God', NULL, 'H430'),
('אֶרֶץ', 'noun', 'earth, land.', 'erets', 'from an unused root', 'earth, land', NULL, 'H776'),
('בָּרָא', 'verb', 'to create, to make.', 'bara', 'a primitive root', 'create', NULL, 'H1254'),
('יוֹם', 'noun', 'day; time.', 'yowm', 'from to be hot', 'day', NULL, 'H3117'),
('רֵאשִׁית', 'noun', 'the first, beginning.', 'reshiyth', 'from rosh, head', 'beginning', NULL, 'H7225'),
('שָׁמַיִם', 'noun', 'heaven, the sky.', 'shamayim', 'from an unused root', 'heaven', NULL, 'H8064');
