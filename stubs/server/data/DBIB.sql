-- list: dictionare
-- name: Dicționar biblic (probă)
-- version: 1
CREATE TABLE DBIB (ID INTEGER PRIMARY KEY, WRD TEXT, CAT TEXT, DEF TEXT, PRN TEXT, ORG TEXT, USE TEXT, REF TEXT);
INSERT INTO DBIB (WRD, CAT, DEF, PRN, ORG, USE, REF) VALUES
('Cana', 'loc', '<p>Sat în Galileea, unde Isus a fost chemat la o nuntă (Ioan 2:1-11).</p>', NULL, NULL, NULL, NULL),
('Cuvânt', NULL, '<p>În Evanghelia după Ioan, <i>Cuvântul</i> (gr. <i>logos</i>) este numele dat lui Hristos, care era la început la Dumnezeu (Ioan 1:1).</p>', NULL, 'gr. logos', NULL, NULL),
('Dumnezeu', NULL, '<p>Creatorul cerurilor și al pământului (Geneza 1:1).</p>', NULL, 'ebr. Elohim, gr. theos', NULL, NULL),
('Fariseu', 'grup', '<p>Membru al unei grupări iudaice care ținea cu strictețe Legea și tradițiile bătrânilor (Ioan 3:1).</p>', NULL, NULL, NULL, NULL),
('Lumină', NULL, '<p>Prima lucrare a zilelor creației (Geneza 1:3); în Ioan 1:4-5, viața Cuvântului.</p>', NULL, NULL, NULL, NULL),
('Nicodim', 'persoană', '<p>Fariseu și fruntaș al iudeilor, care a venit noaptea la Isus (Ioan 3:1-2).</p>', NULL, NULL, NULL, NULL),
('Sabat', NULL, NULL, NULL, NULL, NULL, 'Ziua a șaptea'),
('Ziua a șaptea', NULL, '<p>Ziua în care Dumnezeu S-a odihnit de lucrarea creației și pe care a binecuvântat-o (Geneza 2:2-3).</p>', NULL, NULL, NULL, NULL);
