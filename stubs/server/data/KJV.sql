-- list: biblia
-- name: King James Version (sample)
-- version: 1
-- Genesis 1:1-5, 2:1-3, John 1:1-5, 2:1-3, 3:1-3 and Revelation 1:8; "word|H1234¦" marks a Strong number, the span the words of Jesus.
CREATE TABLE Books (ID INTEGER PRIMARY KEY, "Book number" INTEGER, "Book Short Title" TEXT);
INSERT INTO Books VALUES (1, 1, 'Gen'), (2, 43, 'John'), (3, 66, 'Rev');
CREATE TABLE KJV (ID INTEGER PRIMARY KEY, BOK INTEGER, CHP INTEGER, VRS INTEGER, TYP TEXT, TXT TEXT);
INSERT INTO KJV (BOK, CHP, VRS, TYP, TXT) VALUES
(1, 1, 1, 'SCR', 'In the beginning|H7225¦ God|H430¦ created|H1254¦ the heaven|H8064¦ and the earth|H776¦.'),
(1, 1, 2, 'SCR', 'And the earth|H776¦ was|H1961¦ without form|H8414¦, and void|H922¦; and darkness|H2822¦ was upon the face|H6440¦ of the deep|H8415¦. And the Spirit|H7307¦ of God|H430¦ moved|H7363¦ upon the face|H6440¦ of the waters|H4325¦.'),
(1, 1, 3, 'SCR', 'And God|H430¦ said|H559¦, Let there be|H1961¦ light|H216¦: and there was|H1961¦ light|H216¦.'),
(1, 1, 4, 'SCR', 'And God|H430¦ saw|H7200¦ the light|H216¦, that it was good|H2896¦: and God|H430¦ divided|H914¦ the light|H216¦ from the darkness|H2822¦.'),
(1, 1, 5, 'SCR', 'And God|H430¦ called|H7121¦ the light|H216¦ Day|H3117¦, and the darkness|H2822¦ he called|H7121¦ Night|H3915¦. And the evening|H6153¦ and the morning|H1242¦ were|H1961¦ the first|H259¦ day|H3117¦.'),
(1, 2, 1, 'SCR', 'Thus the heavens|H8064¦ and the earth|H776¦ were finished|H3615¦, and all the host|H6635¦ of them.'),
(1, 2, 2, 'SCR', 'And on the seventh|H7637¦ day|H3117¦ God|H430¦ ended|H3615¦ his work|H4399¦ which he had made|H6213¦; and he rested|H7673¦ on the seventh|H7637¦ day|H3117¦ from all his work|H4399¦ which he had made|H6213¦.'),
(1, 2, 3, 'SCR', 'And God|H430¦ blessed|H1288¦ the seventh|H7637¦ day|H3117¦, and sanctified|H6942¦ it: because that in it he had rested|H7673¦ from all his work|H4399¦ which God|H430¦ created|H1254¦ and made|H6213¦.'),
(43, 1, 1, 'SCR', 'In|G1722¦ the beginning|G746¦ was|G2258¦ the Word|G3056¦, and|G2532¦ the Word|G3056¦ was|G2258¦ with|G4314¦ God|G2316¦, and|G2532¦ the Word|G3056¦ was|G2258¦ God|G2316¦.'),
(43, 1, 2, 'SCR', 'The same|G3778¦ was|G2258¦ in|G1722¦ the beginning|G746¦ with|G4314¦ God|G2316¦.'),
(43, 1, 3, 'SCR', 'All things|G3956¦ were made|G1096¦ by|G1223¦ him|G846¦; and|G2532¦ without|G5565¦ him|G846¦ was|G1096¦ not|G3761¦ any thing|G1520¦ made|G1096¦ that|G3739¦ was made|G1096¦.'),
(43, 1, 4, 'SCR', 'In|G1722¦ him|G846¦ was|G2258¦ life|G2222¦; and|G2532¦ the life|G2222¦ was|G2258¦ the light|G5457¦ of men|G444¦.'),
(43, 1, 5, 'SCR', 'And|G2532¦ the light|G5457¦ shineth|G5316¦ in|G1722¦ darkness|G4653¦; and|G2532¦ the darkness|G4653¦ comprehended|G2638¦ it|G846¦ not|G3756¦.'),
(43, 2, 1, 'SCR', 'And|G2532¦ the third|G5154¦ day|G2250¦ there was|G1096¦ a marriage|G1062¦ in|G1722¦ Cana|G2580¦ of Galilee|G1056¦; and|G2532¦ the mother|G3384¦ of Jesus|G2424¦ was|G2258¦ there|G1563¦:'),
(43, 2, 2, 'SCR', 'And|G1161¦ both|G2532¦ Jesus|G2424¦ was called|G2564¦, and|G2532¦ his|G846¦ disciples|G3101¦, to|G1519¦ the marriage|G1062¦.'),
(43, 2, 3, 'SCR', 'And|G2532¦ when they wanted|G5302¦ wine|G3631¦, the mother|G3384¦ of Jesus|G2424¦ saith|G3004¦ unto|G4314¦ him|G846¦, They have|G2192¦ no|G3756¦ wine|G3631¦.'),
(43, 3, 1, 'SCR', 'There was|G2258¦ a man|G444¦ of|G1537¦ the Pharisees|G5330¦, named|G3686¦ Nicodemus|G3530¦, a ruler|G758¦ of the Jews|G2453¦:'),
(43, 3, 2, 'SCR', 'The same|G3778¦ came|G2064¦ to|G4314¦ Jesus|G2424¦ by night|G3571¦, and|G2532¦ said|G2036¦ unto him|G846¦, Rabbi|G4461¦, we know|G1492¦ that thou art a teacher|G1320¦ come from|G575¦ God|G2316¦: for|G1063¦ no man|G3762¦ can|G1410¦ do|G4160¦ these miracles|G4592¦ that thou doest|G4160¦, except God|G2316¦ be with|G3326¦ him|G846¦.'),
(43, 3, 3, 'SCR', 'Jesus|G2424¦ answered|G611¦ and|G2532¦ said|G2036¦ unto him|G846¦, <span class=''Isus''>Verily|G281¦, verily|G281¦, I say|G3004¦ unto thee, Except a man be born|G1080¦ again|G509¦, he cannot see|G1492¦ the kingdom|G932¦ of God|G2316¦.</span>'),
(66, 1, 8, 'SCR', '<span class=''Isus''>I|G1473¦ am|G1510¦ Alpha|G1¦ and|G2532¦ Omega|G5598¦, the beginning|G746¦ and|G2532¦ the ending|G5056¦,</span> saith|G3004¦ the Lord|G2962¦, <span class=''Isus''>which is|G5607¦, and|G2532¦ which was|G2258¦, and|G2532¦ which is to come|G2064¦, the Almighty|G3841¦.</span>');
