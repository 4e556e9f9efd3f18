-- Stand-in for the Oracle VPD script of an installed home, in MariaDB's SQL; run as the DBA
-- with the schema as &1.
GRANT PROCESS ON *.* TO '&1'@'%';
