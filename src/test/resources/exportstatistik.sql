-- ExportStatistikZoellner: salon P4 (company 1, department 1), Anna (1) and Ben (2), April 2020.
-- Invoice 1 (group 1): a cut both operate (consulting Anna) and shampoo Ben sells; 2 (group 2):
-- colour (operating Anna, consulting Ben) and a mask; 3 (group 3): a mask and shampoo, all Anna.
INSERT INTO businessunits (tenant_no, company_no, department_no, businessunit_no, businessunit_nm, pos_cd_hint) VALUES
  (2010, 1, 1, 4, 'Salon Ost', 'P4');
INSERT INTO item_report_group_members (tenant_no, company_no, department_no, item_report_category_cd, item_report_group_cd, item_cd) VALUES
  (2010, 1, 1, 'CARE', 'MASK', 'MSK');
INSERT INTO sales_invs (tenant_no, company_no, department_no, pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts,
  total_gross_price, customer_group_no, sales_dln_id) VALUES
  (2010, 1, 1, 'P4', 1, 1, '2020-04-01 10:00:00', 42.00, 1, 1),
  (2010, 1, 1, 'P4', 2, 1, '2020-04-02 10:00:00', 70.00, 2, 2),
  (2010, 1, 1, 'P4', 3, 1, '2020-04-03 10:00:00', 16.00, 3, 3);
INSERT INTO sales_inv_positions (tenant_no, pos_cd, sales_inv_id, sales_inv_position_id, position_gross_price, stockable,
  amount, employee_no, item_cd) VALUES
  (2010, 'P4', 1, 1, 30.00, 0, 1, 1, 'CUT'), (2010, 'P4', 1, 2, 12.00, 1, 2, 2, 'SHA'),
  (2010, 'P4', 2, 1, 50.00, 0, 1, 2, 'COL'), (2010, 'P4', 2, 2, 20.00, 0, 1, 1, 'MSK'),
  (2010, 'P4', 3, 1, 10.00, 0, 1, 1, 'MSK'), (2010, 'P4', 3, 2, 6.00, 1, 1, 1, 'SHA');
INSERT INTO sales_dln_pos_work_records (tenant_no, pos_cd, sales_dln_id, sales_dln_position_id, operating_employee_no) VALUES
  (2010, 'P4', 1, 1, 1), (2010, 'P4', 1, 1, 2), (2010, 'P4', 1, 2, 2), (2010, 'P4', 2, 1, 1), (2010, 'P4', 2, 2, 2),
  (2010, 'P4', 3, 1, 1), (2010, 'P4', 3, 2, 1);
