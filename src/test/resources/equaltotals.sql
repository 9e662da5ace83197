-- Equal totals: a second sale by Dirk at P3 (2020-03-06) gives P3 the 37.5 per day and employee that P2 has in March 2020.
INSERT INTO sales_invs (tenant_no, company_no, department_no, pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts,
  total_gross_price, customer_group_no, sales_dln_id) VALUES (2010, 1, 2, 'P3', 21, 1, '2020-03-06 10:00:00', 125.00, 1, 21);
INSERT INTO sales_inv_positions (tenant_no, pos_cd, sales_inv_id, sales_inv_position_id, position_gross_price, stockable,
  amount, employee_no, item_cd) VALUES (2010, 'P3', 21, 1, 125.00, 0, 1, 4, 'CUT');
INSERT INTO sales_dln_pos_work_records (tenant_no, pos_cd, sales_dln_id, sales_dln_position_id, operating_employee_no) VALUES
  (2010, 'P3', 21, 1, 4);
