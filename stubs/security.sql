-- Sample data of the stand-in repository server (stubs.RepositoryServer): the security database's
-- users, groups and memberships, and an H2 login with a password for each account that may sign in.
CREATE SCHEMA security;
CREATE TABLE security.users (UserID INT PRIMARY KEY, UserName VARCHAR(255) NOT NULL);
CREATE TABLE security.groups (GroupID INT PRIMARY KEY, GroupName VARCHAR(255) NOT NULL);
CREATE TABLE security.group_members (UserID INT NOT NULL, GroupID INT NOT NULL);

-- carol is in no group, "empty" has no members; "CN=dave" is the subject DN of stubs/dave.pem.
INSERT INTO security.users VALUES (1, 'alice'), (2, 'bob'), (3, 'carol'), (4, 'CN=dave'), (5, 'albert');
INSERT INTO security.groups VALUES (1, 'admins'), (2, 'staff'), (3, 'empty');
INSERT INTO security.group_members VALUES (1, 1), (1, 2), (2, 2), (4, 2), (5, 2);

-- The service account that the registry is configured with, and the users who may sign in.
CREATE USER registry PASSWORD 'registry-secret';
GRANT SELECT ON SCHEMA security TO registry;
CREATE USER alice PASSWORD 'alice-secret';
CREATE USER bob PASSWORD 'bob-secret';
