-- Source rows, a data table to save results to, and an eigenvalue model whose query entry (id 2) reads the source.
CREATE TABLE t_src (fkey VARCHAR(20), fqty DECIMAL(10,2));
INSERT INTO t_src VALUES ('a', 1.5), ('b', 2.5);
CREATE TABLE t_result (fkey VARCHAR(20) PRIMARY KEY, fqty DECIMAL(10,2));
INSERT INTO t_phm_datatable (fid, fnumber, fname) VALUES (10, 't_result', 'result');
INSERT INTO t_phm_datatable_entryentity (fentryid, fid, fseq, ffieldname, ffieldtype, fprimarykey)
VALUES (11, 10, 0, 'fkey', 'nvarchar', TRUE), (12, 10, 1, 'fqty', 'decimal', FALSE);
INSERT INTO t_phm_eigenvalue (fid, fnumber, fname) VALUES (1, 'EV01', 'demo');
INSERT INTO t_phm_eigenvalue_entryentity (fentryid, fid, fseq, fvaluename, fvaluetype, fstorevalue_tag, fvalue_tag)
VALUES (2, 1, 0, 'qty', 'query', '{"q1": {"isdefsql": true, "sql_tag": "SELECT fkey, fqty FROM t_src",
 "linkinfo_tag": "{\"children\": [{\"longNumber\": \"{\\\"dbkey\\\": \\\"phm\\\"}\"}]}"}}', '');
