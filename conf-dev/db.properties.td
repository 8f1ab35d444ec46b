# Local MariaDB started by bin/start-db, standing in for Teradata.
drivers=org.mariadb.jdbc.Driver
url=jdbc:mariadb://127.0.0.1:3306/dwh
username=dwh_etl
password=dwh_etl
