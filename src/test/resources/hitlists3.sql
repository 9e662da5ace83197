-- Two more product sales by Ben at P1 (2020-03-10 and 2020-03-11): his products total 45 over 4 days (11.25 a day)
-- outranks Dirk's 25 in one day by total, not per day.
INSERT INTO sales_invs (tenant_no, company_no, department_no, pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts,
  total_gross_price, customer_group_no, sales_dln_id) VALUES
  (2010, 1, 1, 'P1', 4, 1, '2020-03-10 10:00:00', 20.00, 1, 4), (2010, 1, 1, 'P1', 5, 1, '2020-03-11 10:00:00', 10.00, 1, 5);
INSERT INTO sales_inv_positions (tenant_no, pos_cd, sales_inv_id, sales_inv_position_id, position_gross_price, stockable,
  amount, employee_no, item_cd) VALUES (2010, 'P1', 4, 1, 20.00, 1, 1, 2, 'SHA'), (2010, 'P1', 5, 1, 10.00, 1, 1, 2, 'SHA');
INSERT INTO sales_dln_pos_work_records (tenant_no, pos_cd, sales_dln_id, sales_dln_position_id, operating_employee_no) VALUES
  (2010, 'P1', 4, 1, 2), (2010, 'P1', 5, 1, 2);
