-- OTHERNAME: HUB1 defines it as SPOKE4, a name that differs from the one it reports.
INSERT INTO STATUS VALUES ('OTHERNAME', 8, 1, 17, 0, '127.0.0.1', '11504', 'Linux/x86_64', 'OFF');
INSERT INTO ADMINS VALUES ('ADMIN', 'secret', 'NO', 'YES'), ('OPER', 'secret', 'NO', 'YES');
INSERT INTO DB VALUES (10240, 256, 8192);
