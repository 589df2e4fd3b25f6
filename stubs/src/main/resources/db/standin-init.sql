-- Stand-in for the host platform: tables the library reads with plain SQL, created in the embedded H2 database.
CREATE TABLE IF NOT EXISTS T_BAS_ISV (FISVID VARCHAR(50) NOT NULL PRIMARY KEY, FNAME VARCHAR(100));
INSERT INTO T_BAS_ISV (FISVID, FNAME) VALUES ('standin', 'stand-in developer');
