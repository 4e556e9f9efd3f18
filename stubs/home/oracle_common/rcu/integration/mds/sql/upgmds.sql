-- Stand-in for the Oracle upgrade script of an installed home, in MariaDB's SQL.
ALTER TABLE MDS_PATHS ADD COLUMN PATH_DISPLAY_NAME $(MDS_VARCHAR)(256);
