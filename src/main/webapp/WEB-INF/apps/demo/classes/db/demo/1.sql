-- the demo app's table (version 1 of the db unit "demo", run by DataBaseVersionChecker at app start)
create table T_DEMO_ITEM (
  ID int not null primary key,
  NAME varchar(50) not null,
  AMOUNT int
);
insert into T_DEMO_ITEM (ID, NAME, AMOUNT) values (1, 'apple', 10);
insert into T_DEMO_ITEM (ID, NAME, AMOUNT) values (2, 'pear', 20);
