-- Betriebsvergleich: customers on the example invoices (3 is a second visit of 501); P1 invoices in April, May and
-- July 2020 (July without customer); Dirk works at P1 with work factor 0, Ben gets 0.8 from May.
UPDATE sales_invs SET customer_no = 501 WHERE sales_inv_id IN (1, 3, 10, 100);
UPDATE sales_invs SET customer_no = 502 WHERE sales_inv_id IN (2, 110);
UPDATE sales_invs SET customer_no = 503 WHERE sales_inv_id = 11;
INSERT INTO sales_invs (tenant_no, company_no, department_no, pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts,
  total_gross_price, customer_group_no, sales_dln_id, customer_no) VALUES
  (2010, 1, 1, 'P1', 4, 1, '2020-04-01 10:00:00', 40.00, 1, 4, 501),
  (2010, 1, 1, 'P1', 5, 1, '2020-05-02 10:00:00', 30.00, 2, 5, 502),
  (2010, 1, 1, 'P1', 6, 1, '2020-07-01 10:00:00', 20.00, 3, 6, NULL);
INSERT INTO sales_inv_positions (tenant_no, pos_cd, sales_inv_id, sales_inv_position_id, position_gross_price, stockable,
  amount, employee_no, item_cd) VALUES
  (2010, 'P1', 4, 1, 40.00, 0, 1, 2, 'CUT'), (2010, 'P1', 5, 1, 30.00, 0, 1, 1, 'COL'), (2010, 'P1', 6, 1, 20.00, 1, 1, 2, 'SHA');
INSERT INTO sales_dln_pos_work_records (tenant_no, pos_cd, sales_dln_id, sales_dln_position_id, operating_employee_no) VALUES
  (2010, 'P1', 4, 1, 1), (2010, 'P1', 4, 1, 4), (2010, 'P1', 5, 1, 2);
INSERT INTO employee_contracts (tenant_no, company_no, department_no, businessunit_no, employee_no, valid_from, valid_to, work_factor,
  planed_week_working_hours) VALUES (2010, 1, 1, 1, 4, '2020-01-01', NULL, 0.00, 0), (2010, 1, 1, 1, 2, '2020-05-01', NULL, 0.80, 32);
