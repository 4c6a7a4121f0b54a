-- list: biblia
-- name: Biblia VDC (text de probă)
-- version: 1
-- A short Romanian sample written for the stand-in; in the text '*' marks a cross-reference, '%' a footnote.
CREATE TABLE Books (ID INTEGER PRIMARY KEY, "Book number" INTEGER, "Book Short Title" TEXT);
INSERT INTO Books VALUES (1, 1, 'Gen'), (2, 43, 'Ioan');
CREATE TABLE VDC (ID INTEGER PRIMARY KEY, BOK INTEGER, CHP INTEGER, VRS INTEGER, TYP TEXT, TXT TEXT);
INSERT INTO VDC (BOK, CHP, VRS, TYP, TXT) VALUES
(1, 1, 1, 'TTL', 'Facerea lumii'),
(1, 1, 1, 'SCR', 'La început, Dumnezeu a făcut cerurile și pământul.*'),
(1, 1, 1, 'XRF-SCR', '{43:1:1}-3'),
(1, 1, 2, 'SCR', 'Pământul era pustiu și gol%; întunericul acoperea adâncul, iar Duhul lui Dumnezeu plutea deasupra apelor.'),
(1, 1, 2, 'FTN-SCR', 'Sau: fără formă și fără viață.'),
(1, 1, 3, 'SCR', 'Dumnezeu a zis: „Să fie lumină!” Și s-a făcut lumină.*'),
(1, 1, 3, 'XRF-SCR', '{43:1:4}-5'),
(1, 1, 4, 'SCR', 'Dumnezeu a văzut că lumina era bună și a despărțit lumina de întuneric.'),
(1, 1, 5, 'SCR', 'Lumina a numit-o zi, iar întunericul l-a numit noapte. A fost o seară, apoi a fost o dimineață: aceasta a fost ziua întâi.'),
(1, 2, 1, 'TTL', 'Ziua a șaptea'),
(1, 2, 1, 'SCR', 'Așa au fost isprăvite cerurile și pământul, cu toată oștirea lor.'),
(1, 2, 2, 'SCR', 'În ziua a șaptea, Dumnezeu Și-a încheiat lucrarea pe care o făcuse și S-a odihnit% în ziua a șaptea de toată lucrarea Lui.'),
(1, 2, 2, 'FTN-SCR', 'Cuvânt cu cuvânt: a încetat.'),
(1, 2, 3, 'SCR', 'Dumnezeu a binecuvântat ziua a șaptea și a sfințit-o, pentru că în ea S-a odihnit de toată lucrarea pe care o făcuse.*'),
(1, 2, 3, 'XRF-SCR', '{1:1:1}'),
(43, 1, 1, 'TTL', 'Cuvântul cel veșnic'),
(43, 1, 1, 'XRF-TTL', '{1:1:1}-5'),
(43, 1, 1, 'FTN-TTL', 'Titlu adăugat pentru cititor.'),
(43, 1, 1, 'SCR', 'La început era Cuvântul*, și Cuvântul era la Dumnezeu, și Cuvântul era Dumnezeu.'),
(43, 1, 1, 'XRF-SCR', '{1:1:1}'),
(43, 1, 2, 'SCR', 'El era la început la Dumnezeu.'),
(43, 1, 3, 'SCR', 'Toate lucrurile au fost făcute prin El*, și fără El nimic din ce a fost făcut n-a fost făcut.'),
(43, 1, 3, 'XRF-SCR', '{1:1:1};{1:2}'),
(43, 1, 4, 'SCR', 'În El era viața%, și viața era lumina oamenilor.'),
(43, 1, 4, 'FTN-SCR', 'Sau: În El era viață.'),
(43, 1, 5, 'SCR', 'Lumina strălucește în întuneric*, și întunericul n-a biruit-o%.'),
(43, 1, 5, 'XRF-SCR', '{1:1:3}-4'),
(43, 1, 5, 'FTN-SCR', 'Sau: n-a cuprins-o.'),
(43, 2, 1, 'TTL', 'Nunta din Cana'),
(43, 2, 1, 'SCR', 'A treia zi s-a făcut o nuntă în Cana Galileii, și mama lui Isus era acolo.'),
(43, 2, 2, 'SCR', 'La nuntă fuseseră chemați și Isus, și ucenicii Lui.'),
(43, 2, 3, 'SCR', 'Când s-a sfârșit vinul, mama lui Isus I-a zis: „Nu mai au vin.”'),
(43, 3, 1, 'TTL', 'Isus și Nicodim'),
(43, 3, 1, 'SCR', 'Era între farisei un om numit Nicodim, un fruntaș al iudeilor.'),
(43, 3, 2, 'SCR', 'El a venit noaptea la Isus și I-a zis: „Învățătorule, știm că ești un învățător venit de la Dumnezeu; căci nimeni nu poate face semnele pe care le faci Tu, dacă nu este Dumnezeu cu el.”'),
(43, 3, 3, 'SCR', 'Isus i-a răspuns: <span class=''Isus''>„Adevărat, adevărat îți spun că, dacă un om nu se naște din nou, nu poate vedea Împărăția lui Dumnezeu.”</span>');
