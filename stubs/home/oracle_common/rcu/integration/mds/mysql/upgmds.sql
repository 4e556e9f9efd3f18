-- Stand-in for the MySQL upgrade script of an installed home, in MariaDB's SQL.
ALTER TABLE MDS_PATHS ADD COLUMN PATH_LABEL $(MDS_VARCHAR)(256);
