-- list: dictionare
-- name: Dicționar ebraic-român Strong (probă)
-- version: 1
CREATE TABLE DER (ID INTEGER PRIMARY KEY, WRD TEXT, CAT TEXT, DEF TEXT, PRN TEXT, ORG TEXT, USE TEXT, REF TEXT, Strong TEXT);
INSERT INTO DER (WRD, CAT, DEF, PRN, ORG, USE, REF, Strong) VALUES
('אוֹר', 'subst.', 'lumină; lumina zilei.', 'or', 'din a lumina', 'lumină (Geneza 1:3)', NULL, 'H216'),
('אֱלֹהִים', 'subst.', 'Dumnezeu; forma de plural a lui El.', 'Elohim', 'plural din eloah', 'Dumnezeu (Geneza 1:1)', NULL, 'H430'),
('אֶרֶץ', 'subst.', 'pământ, țară.', 'ereț', 'dintr-o rădăcină nefolosită', 'pământ', NULL, 'H776'),
('בָּרָא', 'verb', 'a crea, a face din nou.', 'bara', 'rădăcină primară', 'a făcut (Geneza 1:1)', NULL, 'H1254'),
('יוֹם', 'subst.', 'zi; timp.', 'iom', 'din a fi cald', 'zi', NULL, 'H3117'),
('רֵאשִׁית', 'subst.', 'început, primul.', 'reșit', 'din roș, cap', 'început (Geneza 1:1)', NULL, 'H7225'),
('שָׁמַיִם', 'subst.', 'ceruri, cer.', 'șamaim', 'dintr-o rădăcină nefolosită', 'ceruri', NULL, 'H8064');
