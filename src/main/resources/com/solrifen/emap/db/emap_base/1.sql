-- Version 1 of the platform's tables (DataBaseVersionChecker unit emap_base): sequences and cluster sync, used by cp:/com/solrifen/emap/base/eterna.xml

create table EMAP_SEQUENCE (
	APP_NAME varchar(100) not null,
	SEQ_ID varchar(100) not null,
	NEXT_VALUE bigint not null,
	INCREMENT_SIZE integer not null,
	LAST_MODIFIED timestamp,
	primary key (APP_NAME, SEQ_ID)
);

create table EMAP_SYNC_INFO (
	SYNC_ID bigint not null,
	APP_NAME varchar(100),
	WAR_NAME varchar(100),
	BEAN_ID varchar(200),
	OPT_PARAM varchar(2000),
	SERVER_FLAG varchar(200),
	LAST_MODIFIED timestamp,
	primary key (SYNC_ID)
);

create table EMAP_DFILE_INFO (
	DFILE_ID bigint not null,
	DEPLOY_FLAG varchar(100),
	FILE_PATH varchar(500),
	FILE_TYPE integer not null,
	FILE_DATA blob,
	LAST_MODIFIED timestamp,
	primary key (DFILE_ID)
);

create index EMAP_DFILE_INFO_PATH on EMAP_DFILE_INFO (FILE_PATH);
