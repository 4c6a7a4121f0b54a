-- list: studii
-- name: Studiu: Evanghelia după Ioan (probă)
-- version: 1
-- The labels do not sort as the lessons run: the lesson number (ID) gives the order.
CREATE TABLE STD2 (ID INTEGER PRIMARY KEY, LES TEXT, SUB TEXT, TXT TEXT);
INSERT INTO STD2 (ID, LES, SUB, TXT) VALUES
(3, 'Nicodim', 'Nașterea din nou', '<p>Citiți Ioan 3:1-3. Ce înseamnă a fi născut din nou?</p>'),
(1, 'Prologul', 'Cuvântul', '<p>Citiți Ioan 1:1-5. Ce spune Ioan despre Cuvânt?</p>'),
(2, 'Cana', 'Primul semn', '<p>Citiți Ioan 2:1-3. De ce începe Isus cu o nuntă?</p>');
