-- SPOKE3: defined by HUB1, at level 6.3.3.100, below 6.3.4.
INSERT INTO STATUS VALUES ('SPOKE3', 6, 3, 3, 100, '127.0.0.1', '11503', 'AIX', 'OFF');
INSERT INTO ADMINS VALUES ('ADMIN', 'secret', 'NO', 'YES'), ('OPER', 'secret', 'NO', 'YES');
INSERT INTO DB VALUES (10240, 256, 8192);
