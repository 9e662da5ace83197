-- A sale by Anna at P4, a point of sale without a business unit row, in March 2020.
INSERT INTO sales_invs (tenant_no, company_no, department_no, pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts,
  total_gross_price, customer_group_no, sales_dln_id) VALUES (2010, 1, 1, 'P4', 40, 1, '2020-03-10 10:00:00', 30.00, 1, 40);
INSERT INTO sales_inv_positions (tenant_no, pos_cd, sales_inv_id, sales_inv_position_id, position_gross_price, stockable,
  amount, employee_no, item_cd) VALUES (2010, 'P4', 40, 1, 30.00, 0, 1, 1, 'CUT');
INSERT INTO sales_dln_pos_work_records (tenant_no, pos_cd, sales_dln_id, sales_dln_position_id, operating_employee_no) VALUES
  (2010, 'P4', 40, 1, 1);
