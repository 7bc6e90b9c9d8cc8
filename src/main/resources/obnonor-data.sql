-- The example database of the SQL service (obnonor.xml, /server/sql-service/url runs it on every connection)
CREATE TABLE IF NOT EXISTS item( id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, note VARCHAR(80) )
  AS SELECT * FROM ( VALUES ( 1, 'pen', 'blue' ), ( 2, 'ink', NULL ) );
