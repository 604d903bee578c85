-- Stand-in for the upstream ODS tables the jobs select from: only the columns the code reads,
-- typed as its Row getters need.
create database if not exists cn_ods_salesorder;
create table if not exists cn_ods_salesorder.o_bas_orders_d (oid bigint, user_id string);

create database if not exists cn_ods_order;
create table if not exists cn_ods_order.o_bas_ordhdr_d (oms_id string, delivery_phone string, paid_time timestamp,
  store_id int, amount double, shipping_fee double, packaging_fee double, order_status int, order_source string);
create table if not exists cn_ods_order.o_bas_ordlin_d (oms_id string, line_id int, upc bigint, price_with_tax double,
  order_quantity int, depart int, category int);
create table if not exists cn_ods_order.o_bas_ordlin_discounts (oms_id string, line_id int, discount double,
  discount_type int);

create database if not exists cn_ods_checkoutreports;
create table if not exists cn_ods_checkoutreports.o_bas_vcheckout_order_d (user_id string, mobile_phone string,
  order_id string, paid_time timestamp, store_id int, amount double, status string, order_type string);
create table if not exists cn_ods_checkoutreports.o_bas_checkout_order_line_d (order_id string, upc bigint,
  item_type int, price_with_tax double, order_quantity int, order_weight double, gp_discount double,
  associate_discount double, fineline string, department int);
create table if not exists cn_ods_checkoutreports.o_bas_v_evoucher_detail (order_id string, upc bigint,
  evoucher_discount double);
create table if not exists cn_ods_checkoutreports.o_bas_checkout_users (user_id string, mobile_phone string);

create database if not exists cn_ods_online_payment;
create table if not exists cn_ods_online_payment.o_bas_pay_info_d (pos_retri_ref_no string, openid string);

create database if not exists cn_ods_cn_wm_mb_vm;
create table if not exists cn_ods_cn_wm_mb_vm.o_bas_host_authorization_d (gateway_ref string, store_nbr int,
  register_nbr int, auth_date string, transaction_nbr int);
create table if not exists cn_ods_cn_wm_mb_vm.o_bas_visit_d (store_nbr int, register_nbr int, visit_date date,
  transaction_nbr int, visit_nbr int, tot_visit_amt double);
create table if not exists cn_ods_cn_wm_mb_vm.o_bas_scan_d (store_nbr smallint, visit_nbr int, visit_date timestamp,
  scan_id int, scan_cnt smallint, unit_qty decimal(12,3), vat_sell_price_amt decimal(12,2), linksave_item_ind smallint);

create database if not exists cn_ods_cn_wc_vm;
create table if not exists cn_ods_cn_wc_vm.o_bas_item_ascii_d (item_nbr int, upc_nbr double, fineline_nbr int,
  dept_nbr int);

create database if not exists cn_ods_apiwmcnwechatwalmart;
create table if not exists cn_ods_apiwmcnwechatwalmart.o_bas_user_info_d (openid string, unionid string);
create database if not exists cn_ods_apiwmcnwechatsams;
create table if not exists cn_ods_apiwmcnwechatsams.o_bas_user_info_d (openid string, unionid string);

create database if not exists cn_ods_mobilereports;
create table if not exists cn_ods_mobilereports.o_bas_vmobile_thirdparty_d (thirdparty_id string, user_id string,
  union_id string);

create database if not exists cn_ods_miniprogram;
create table if not exists cn_ods_miniprogram.o_bas_weixin_user_d (openid string, unionid string, mobile string);

create database if not exists cn_ods_jddjreports;
create table if not exists cn_ods_jddjreports.o_bas_oms_ordhdr_d (user_id string, delivery_phone string);
