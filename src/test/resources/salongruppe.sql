-- HitlistSalonGruppeBv: a rebate of 2.50 on invoice 10 of P2 (the example discount of 5.00 is on its invoice 11).
UPDATE sales_invs SET rebate = 2.50 WHERE tenant_no = 2010 AND pos_cd = 'P2' AND sales_inv_id = 10;
