-- An employee name with XML's special characters.
UPDATE employees SET employee_nm = 'Anna & <Co>' WHERE employee_no = 1;
