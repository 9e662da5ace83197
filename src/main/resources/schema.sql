-- The tables and columns the reports' SQL reads.
CREATE TABLE businessunits (
  tenant_no INT, company_no INT, department_no INT, businessunit_no INT,
  businessunit_nm VARCHAR(100), pos_cd_hint VARCHAR(20), is_biosthetique INT DEFAULT 0);
CREATE TABLE user_group_members (tenant_no INT, user_group_cd VARCHAR(20), login_nm VARCHAR(50));
CREATE TABLE user_group_businessunit (
  tenant_no INT, user_group_cd VARCHAR(20), company_no INT, department_no INT, businessunit_no INT);
CREATE TABLE sales_invs (
  tenant_no INT, company_no INT, department_no INT, pos_cd VARCHAR(20), sales_inv_id INT,
  sales_inv_type INT, sales_inv_ts TIMESTAMP, total_gross_price DECIMAL(12,2), customer_group_no INT,
  sales_dln_id INT, customer_no INT, rebate DECIMAL(12,2));
CREATE TABLE sales_inv_positions (
  tenant_no INT, pos_cd VARCHAR(20), sales_inv_id INT, sales_inv_position_id INT,
  position_gross_price DECIMAL(12,2), stockable INT, amount DECIMAL(12,3), employee_no INT, item_cd VARCHAR(20));
CREATE TABLE sales_dln_pos_work_records (
  tenant_no INT, pos_cd VARCHAR(20), sales_dln_id INT, sales_dln_position_id INT, operating_employee_no INT);
CREATE TABLE pos_payments (
  tenant_no INT, pos_cd VARCHAR(20), sales_inv_id INT, payment_type INT, payment_direction INT,
  payment DECIMAL(12,2), payment_ts TIMESTAMP);
CREATE TABLE item_report_group_members (
  tenant_no INT, company_no INT, department_no INT, item_report_category_cd VARCHAR(20),
  item_report_group_cd VARCHAR(20), item_cd VARCHAR(20));
CREATE TABLE employees (tenant_no INT, company_no INT, employee_no INT, employee_nm VARCHAR(100), profession_no INT);
CREATE TABLE employee_contracts (
  tenant_no INT, company_no INT, department_no INT, businessunit_no INT, employee_no INT,
  valid_from DATE, valid_to DATE, work_factor DECIMAL(5,2), planed_week_working_hours DECIMAL(6,2));
