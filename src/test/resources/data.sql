-- Small example data for tenant 2010: three salons, four employees, March 2020 and March 2019.
INSERT INTO businessunits (tenant_no, company_no, department_no, businessunit_no, businessunit_nm, pos_cd_hint) VALUES
  (2010, 1, 1, 1, 'Salon Nord', 'P1'), (2010, 1, 1, 2, 'Salon Sued', 'P2'), (2010, 1, 2, 3, 'Salon West', 'P3');
INSERT INTO user_group_members (tenant_no, user_group_cd, login_nm) VALUES (2010, 'ALL', '-'), (2010, 'NORTH', 'anna');
INSERT INTO user_group_businessunit (tenant_no, user_group_cd, company_no, department_no, businessunit_no) VALUES
  (2010, 'ALL', 1, 1, 1), (2010, 'ALL', 1, 1, 2), (2010, 'ALL', 1, 2, 3), (2010, 'NORTH', 1, 1, 1);
INSERT INTO employees (tenant_no, company_no, employee_no, employee_nm) VALUES (2010, 1, 1, 'Anna'), (2010, 1, 2, 'Ben'), (2010, 1, 3, 'Cora'), (2010, 1, 4, 'Dirk');
INSERT INTO employee_contracts (tenant_no, company_no, department_no, businessunit_no, employee_no, valid_from, valid_to, work_factor,
  planed_week_working_hours) VALUES
  (2010, 1, 1, 1, 1, '2019-01-01', NULL, 1.0, 40), (2010, 1, 1, 1, 2, '2019-01-01', NULL, 0.5, 20),
  (2010, 1, 1, 2, 3, '2019-01-01', NULL, 1.0, 40), (2010, 1, 2, 3, 4, '2019-01-01', NULL, 0.5, 20);
INSERT INTO item_report_group_members (tenant_no, company_no, department_no, item_report_category_cd, item_report_group_cd, item_cd) VALUES
  (2010, 1, 1, 'HAIR', 'CUTS', 'CUT'), (2010, 1, 1, 'HAIR', 'COLOR', 'COL'), (2010, 1, 1, 'CARE', 'SHAMPOO', 'SHA'),
  (2010, 1, 2, 'HAIR', 'CUTS', 'CUT'), (2010, 1, 2, 'HAIR', 'COLOR', 'COL'), (2010, 1, 2, 'CARE', 'SHAMPOO', 'SHA');
INSERT INTO sales_invs (tenant_no, company_no, department_no, pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts,
  total_gross_price, customer_group_no, sales_dln_id) VALUES
  (2010, 1, 1, 'P1', 1, 1, '2020-03-02 10:00:00', 60.00, 1, 1),
  (2010, 1, 1, 'P1', 2, 1, '2020-03-03 11:00:00', 10.00, 2, 2),
  (2010, 1, 1, 'P1', 3, 2, '2020-03-03 15:00:00', 5.00, 3, 3),
  (2010, 1, 1, 'P2', 10, 1, '2020-03-02 09:00:00', 50.00, 1, 10),
  (2010, 1, 1, 'P2', 11, 1, '2020-03-04 12:00:00', 30.00, 3, 11),
  (2010, 1, 2, 'P3', 20, 1, '2020-03-05 14:00:00', 25.00, 2, 20),
  (2010, 1, 1, 'P1', 100, 1, '2019-03-02 10:00:00', 45.00, 1, 100),
  (2010, 1, 1, 'P2', 110, 1, '2019-03-04 10:00:00', 20.00, 2, 110);
INSERT INTO sales_inv_positions (tenant_no, pos_cd, sales_inv_id, sales_inv_position_id, position_gross_price, stockable,
  amount, employee_no, item_cd) VALUES
  (2010, 'P1', 1, 1, 40.00, 0, 1, 1, 'CUT'), (2010, 'P1', 1, 2, 20.00, 1, 2, 2, 'SHA'),
  (2010, 'P1', 2, 1, 10.00, 0, 1, 1, 'COL'),
  (2010, 'P1', 3, 1, 5.00, 1, 1, 2, 'SHA'),
  (2010, 'P2', 10, 1, 50.00, 0, 1, 3, 'CUT'),
  (2010, 'P2', 11, 1, 30.00, 0, 1, 3, 'COL'),
  (2010, 'P3', 20, 1, 25.00, 1, 1, 4, 'SHA'),
  (2010, 'P1', 100, 1, 45.00, 0, 1, 1, 'CUT'),
  (2010, 'P2', 110, 1, 20.00, 0, 1, 3, 'COL');
-- invoice 2's colour is shared by three
INSERT INTO sales_dln_pos_work_records (tenant_no, pos_cd, sales_dln_id, sales_dln_position_id, operating_employee_no) VALUES
  (2010, 'P1', 1, 1, 1), (2010, 'P1', 1, 2, 2), (2010, 'P1', 2, 1, 1), (2010, 'P1', 2, 1, 2), (2010, 'P1', 2, 1, 3),
  (2010, 'P1', 3, 1, 2), (2010, 'P2', 10, 1, 3), (2010, 'P2', 11, 1, 3), (2010, 'P3', 20, 1, 4),
  (2010, 'P1', 100, 1, 1), (2010, 'P2', 110, 1, 3);
-- a discount (payment type 6) on invoice 11
INSERT INTO pos_payments (tenant_no, pos_cd, sales_inv_id, payment_type, payment_direction, payment, payment_ts) VALUES (2010, 'P2', 11, 6, 0, 5.00, '2020-03-04 12:00:00');
