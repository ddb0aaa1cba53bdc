-- demo app's dictionary table (db unit demo_dic, version 1): served by classes/demo.dic at /code/demoDic.do and /code/demoTree.do
create table DEMO_DIC (
  CODE varchar(20) not null primary key,
  NAME varchar(50) not null,
  KIND varchar(20),
  PARENT_CODE varchar(20),
  SORT_NO int
);
insert into DEMO_DIC (CODE, NAME, KIND, PARENT_CODE, SORT_NO) values ('color', 'Color', 'group', null, 1);
insert into DEMO_DIC (CODE, NAME, KIND, PARENT_CODE, SORT_NO) values ('red', 'Red', 'color', 'color', 2);
insert into DEMO_DIC (CODE, NAME, KIND, PARENT_CODE, SORT_NO) values ('green', 'Green', 'color', 'color', 3);
insert into DEMO_DIC (CODE, NAME, KIND, PARENT_CODE, SORT_NO) values ('size', 'Size', 'group', null, 4);
insert into DEMO_DIC (CODE, NAME, KIND, PARENT_CODE, SORT_NO) values ('large', 'Large', 'size', 'size', 5);
