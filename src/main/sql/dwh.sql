-- The warehouse tables that the grandfathering UDFs and LookupCreator read and write, in MariaDB's
-- dialect. Key columns are DECIMAL(18,0), as Oracle's NUMBER. Text is Unicode (utf8mb4) with a
-- case-insensitive collation, as the lookups match keys regardless of case.
CREATE DATABASE IF NOT EXISTS dwh CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS dwh.dim_page_key (
  page_key_sk DECIMAL(18,0) NOT NULL PRIMARY KEY,
  page_key VARCHAR(1000),
  description VARCHAR(1000),
  valid_begin_dt DATE,
  valid_end_dt DATE,
  current_flag CHAR(1),
  created_by VARCHAR(30),
  created_ts TIMESTAMP NULL,
  updated_by VARCHAR(30),
  updated_ts TIMESTAMP NULL,
  quality_flag DECIMAL(1,0)
);

CREATE TABLE IF NOT EXISTS dwh.dim_impr_element (
  element_sk DECIMAL(18,0) NOT NULL PRIMARY KEY,
  element_name VARCHAR(1000),
  description VARCHAR(1000),
  valid_begin_dt DATE,
  valid_end_dt DATE,
  current_flag CHAR(1),
  created_by VARCHAR(30),
  created_ts TIMESTAMP NULL,
  updated_by VARCHAR(30),
  updated_ts TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS dwh.dim_impr_impression_type (
  impression_type_sk DECIMAL(18,0) NOT NULL PRIMARY KEY,
  impression_type VARCHAR(1000),
  description VARCHAR(1000),
  current_flag CHAR(1),
  valid_begin_dt DATE,
  valid_end_dt DATE,
  created_by VARCHAR(30),
  created_ts TIMESTAMP NULL,
  updated_by VARCHAR(30),
  updated_ts TIMESTAMP NULL
);
