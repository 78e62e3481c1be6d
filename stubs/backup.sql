-- Run after security.sql for the stand-in backup server: erin is known only to the backup, so her
-- presence shows which server answered.
INSERT INTO security.users VALUES (6, 'erin');
INSERT INTO security.group_members VALUES (6, 2);
CREATE USER erin PASSWORD 'erin-secret';
