-- Output tables of the uid jobs (Write_Hive, Write_Hive2, UidGX, test0, com.miroro.uid_jev.test).
create database if not exists cn_omni_uid;

create table if not exists cn_omni_uid.dwd_uid_order_item_d (uid string, user_id string, phone string, flag int,
  channel string, order_id string, `date` string, store_id string, register_nbr string, dept string, category string,
  fineline string, upc string, price double, quantity double, discount double, price_after_discount double,
  delivery_discount double)
partitioned by (insert_day string);

create table if not exists cn_omni_uid.dwd_uid_order_bill_d (uid string, user_id string, phone string, flag int,
  channel string, order_id string, `date` string, store_id string, price_after_discount double, pd_fee double,
  total_price double, discount double, delivery_discount double, upc_list string, upc_list_size int)
partitioned by (insert_day string);

create table if not exists cn_omni_uid.dwd_wid_orc_d (id string, uid_start string, uid string, wid string, flag int)
partitioned by (insert_day string) stored as orc;

create table if not exists cn_omni_uid.vertices (index string, cname string, id string, type string);

create table if not exists cn_omni_uid.vertices_res (index string, cname string, id string, type string, version string);

create table if not exists cn_omni_uid.sh (user_id string, mobile_phone string);
