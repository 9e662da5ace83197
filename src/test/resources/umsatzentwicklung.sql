-- Umsatzentwicklung: Anna (profession 1) and Ben (profession 2) in Biosthetique salon P1, invoices in February, March (data.sql) and April 2020.
UPDATE employees SET profession_no = employee_no WHERE employee_no IN (1, 2);
UPDATE businessunits SET is_biosthetique = 1 WHERE pos_cd_hint = 'P1';
INSERT INTO sales_invs (tenant_no, company_no, department_no, pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts, total_gross_price,
  customer_group_no, sales_dln_id) VALUES
  (2010, 1, 1, 'P1', 30, 1, '2020-02-10 10:00:00', 42.00, 1, 30), (2010, 1, 1, 'P1', 31, 1, '2020-02-11 11:00:00', 25.00, 2, 31),
  (2010, 1, 1, 'P1', 32, 1, '2020-04-15 10:00:00', 35.00, 3, 32);
INSERT INTO sales_inv_positions (tenant_no, pos_cd, sales_inv_id, sales_inv_position_id, position_gross_price, stockable, amount,
  employee_no, item_cd) VALUES
  (2010, 'P1', 30, 1, 30.00, 0, 1, 1, 'CUT'), (2010, 'P1', 30, 2, 12.00, 1, 1, 2, 'SHA'), (2010, 'P1', 31, 1, 25.00, 0, 2, 2, 'COL'),
  (2010, 'P1', 32, 1, 20.00, 0, 1, 1, 'CUT'), (2010, 'P1', 32, 2, 15.00, 0, 1, 2, 'COL');
INSERT INTO sales_dln_pos_work_records (tenant_no, pos_cd, sales_dln_id, sales_dln_position_id, operating_employee_no) VALUES
  (2010, 'P1', 30, 1, 1), (2010, 'P1', 30, 2, 2), (2010, 'P1', 31, 1, 2), (2010, 'P1', 32, 1, 1), (2010, 'P1', 32, 2, 2);
