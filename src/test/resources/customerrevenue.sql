-- ReturningCustomerRevenue: customers 501 (only in March 2020), 502 and 503 at P1; invoices 4 and 101 have a
-- position shared by Anna and Ben, invoice 4 a 5.00 discount; invoice 102 lies between the periods.
UPDATE sales_invs SET customer_no = 501 WHERE sales_inv_id IN (1, 3);
UPDATE sales_invs SET customer_no = 502 WHERE sales_inv_id IN (2, 100);
INSERT INTO sales_invs (tenant_no, company_no, department_no, pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts,
  total_gross_price, customer_group_no, sales_dln_id, customer_no) VALUES
  (2010, 1, 1, 'P1', 4, 1, '2020-03-31 18:00:00', 25.25, 1, 4, 503),
  (2010, 1, 1, 'P1', 101, 1, '2019-03-01 09:00:00', 21.00, 1, 101, 503),
  (2010, 1, 1, 'P1', 102, 1, '2019-06-15 10:00:00', 99.00, 1, 102, 503);
INSERT INTO sales_inv_positions (tenant_no, pos_cd, sales_inv_id, sales_inv_position_id, position_gross_price, stockable,
  amount, employee_no, item_cd) VALUES
  (2010, 'P1', 4, 1, 25.25, 0, 1, 1, 'COL'), (2010, 'P1', 101, 1, 21.00, 0, 1, 2, 'CUT'), (2010, 'P1', 102, 1, 99.00, 0, 1, 1, 'CUT');
INSERT INTO sales_dln_pos_work_records (tenant_no, pos_cd, sales_dln_id, sales_dln_position_id, operating_employee_no) VALUES
  (2010, 'P1', 4, 1, 1), (2010, 'P1', 4, 1, 2), (2010, 'P1', 101, 1, 1), (2010, 'P1', 101, 1, 2), (2010, 'P1', 102, 1, 1);
INSERT INTO pos_payments (tenant_no, pos_cd, sales_inv_id, payment_type, payment_direction, payment, payment_ts) VALUES
  (2010, 'P1', 4, 6, 0, 5.00, '2020-03-31 18:00:00');
