-- Source rows, a data table holding one of their keys with old values, and an eigenvalue model whose query entry (id 2) reads the source.
CREATE TABLE t_src (fkey VARCHAR(20), fname VARCHAR(20), fqty DECIMAL(10,2), fcount BIGINT, fdate TIMESTAMP);
INSERT INTO t_src VALUES ('a', 'one', 1.5, 10, '2024-01-01 08:00:00'), ('b', 'two', 2.5, 20, '2024-02-01 09:30:00'),
 ('c', 'three', 3.25, 30, '2024-03-01 10:45:00');
CREATE TABLE t_result (fkey VARCHAR(20) PRIMARY KEY, fname VARCHAR(20), fqty DECIMAL(10,2), fcount BIGINT, fdate TIMESTAMP);
INSERT INTO t_result VALUES ('a', 'old', 9.99, 99, '2000-01-01 00:00:00');
INSERT INTO t_phm_datatable (fid, fnumber, fname) VALUES (10, 't_result', 'result');
INSERT INTO t_phm_datatable_entryentity (fentryid, fid, fseq, ffieldname, ffieldtype, fprimarykey)
VALUES (11, 10, 0, 'fkey', 'nvarchar', TRUE), (12, 10, 1, 'fname', 'nvarchar', FALSE), (13, 10, 2, 'fqty', 'decimal', FALSE),
 (14, 10, 3, 'fcount', 'bigint', FALSE), (15, 10, 4, 'fdate', 'datetime', FALSE);
INSERT INTO t_phm_eigenvalue (fid, fnumber, fname) VALUES (1, 'EV01', 'demo');
INSERT INTO t_phm_eigenvalue_entryentity (fentryid, fid, fseq, fvaluename, fvaluetype, fstorevalue_tag, fvalue_tag)
VALUES (2, 1, 0, 'qty', 'query', '{"q1": {"isdefsql": true, "sql_tag": "SELECT fkey, fname, fqty, fcount, fdate FROM t_src",
 "linkinfo_tag": "{\"children\": [{\"longNumber\": \"{\\\"dbkey\\\": \\\"phm\\\"}\"}]}"}}', '');
