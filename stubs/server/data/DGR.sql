-- list: dictionare
-- name: Dicționar grec-român Strong (probă)
-- version: 1
CREATE TABLE DGR (ID INTEGER PRIMARY KEY, WRD TEXT, CAT TEXT, DEF TEXT, PRN TEXT, ORG TEXT, USE TEXT, REF TEXT, Strong TEXT);
INSERT INTO DGR (WRD, CAT, DEF, PRN, ORG, USE, REF, Strong) VALUES
('ἀρχή', 'subst.', 'început, origine; și: stăpânire, autoritate.', 'arhé', 'din ἄρχω, a începe', 'început (Ioan 1:1-2)', NULL, 'G746'),
('ἐν', 'prep.', 'în, înăuntrul; arată locul, timpul sau mijlocul.', 'en', 'prepoziție primară', 'în, la, prin', NULL, 'G1722'),
('θεός', 'subst.', 'Dumnezeu; o divinitate.', 'theós', 'cuvânt de origine nesigură', 'Dumnezeu (Ioan 1:1)', NULL, 'G2316'),
('ζωή', 'subst.', 'viață, existență.', 'zoé', 'din ζάω, a trăi', 'viață (Ioan 1:4)', NULL, 'G2222'),
('Ἰησοῦς', 'subst. propriu', 'Isus; forma greacă a numelui ebraic Iosua.', 'Iesús', 'din ebraică', 'Isus', NULL, 'G2424'),
('λόγος', 'subst.', 'cuvânt, vorbire, rațiune; în Ioan 1: Cuvântul veșnic.', 'lógos', 'din λέγω, a spune', 'cuvânt, Cuvântul', NULL, 'G3056'),
('φῶς', 'subst.', 'lumină.', 'fos', 'din φάω, a străluci', 'lumină (Ioan 1:4-5)', NULL, 'G5457');
