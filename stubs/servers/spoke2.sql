-- SPOKE2: not defined by HUB1; OPER has no system authority here and JOE is locked. It has no TSMGUI_STATUS_DATA,
-- so configured as a hub its ready check fails.
INSERT INTO STATUS VALUES ('SPOKE2', 8, 1, 12, 100, '127.0.0.1', '11502', 'Linux/ppc64le', 'OFF');
INSERT INTO TSM_MON_SETTINGS VALUES ('IBM-OC-SPOKE2', 'IBM-OC-SPOKE2', 7, 11, 300, 900, 45, 6, 18, 30, 'NO', 'YES', 'YES', 'OFF', 'ON');
INSERT INTO ADMINS VALUES ('ADMIN', 'secret', 'NO', 'YES'), ('OPER', 'secret', 'NO', 'NO'), ('JOE', 'secret', 'YES', 'YES');
INSERT INTO DB VALUES (20480, 512, 10240);
