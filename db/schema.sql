-- Tables named by the application's SQL (PostgreSQL 15). Loaded into both eis and eis_other by
-- db/setup.sh. Unquoted names fold to lower case, as do the code's unquoted mixed-case names.
-- Numeric columns only where the given SQL compares or orders numerically (SModule.flag = 1,
-- childIndex, levelNum, msgConfig.maxMsgCount, the tasks' SendDate/SendTime); dates where it
-- compares with 'yyyy-MM-dd' text and reads a java.sql.Date back.

DROP TABLE IF EXISTS SUser, SModule, SModUserPermission, SLogSession, SLog, SRemoteConfig,
	MsgWillSend, MsgHaveSend, MsgErrorSend, MsgHaveReceive, MsgPerBook, MsgPerBookCache, msgConfig,
	MsgTaskMX, MsgTaskcurrDayCompleted, MsgTianTaskHZ, MsgZhouTaskHZ, MsgYueTaskHZ, MsgJiangeTaskHZ,
	MsgFixDateTaskHZ, Doc_Staff, DWorkPerReg, doc_patron, member_banka, doc_membercardbasic,
	sprintschemeset CASCADE;

CREATE TABLE SUser (
	userID text PRIMARY KEY,
	pUserID text DEFAULT '',
	userCode text DEFAULT '',
	userName text,
	pAutoCode text DEFAULT '',
	autoCode text DEFAULT '',
	fullName text DEFAULT '',
	userDescription text DEFAULT '',
	psw text DEFAULT '',
	canLogin text DEFAULT '',
	whiteBill text DEFAULT '',
	remark text DEFAULT '',
	empID text DEFAULT '',
	childIndex integer DEFAULT 0,
	levelNum integer DEFAULT 0
);

CREATE TABLE SModule (
	moduleID text PRIMARY KEY,
	pModuleID text DEFAULT '',
	moduleLable text DEFAULT '',
	moduleName text DEFAULT '',
	remark text DEFAULT '',
	childIndex integer DEFAULT 0,
	iconURL text DEFAULT '',
	flag integer DEFAULT 1,
	menuStatus text DEFAULT '',
	defDataAuthNo text DEFAULT ''
);

CREATE TABLE SModUserPermission (
	permissionID text PRIMARY KEY,
	moduleID text,
	userID text,
	isAuth text DEFAULT '0'
);

CREATE TABLE SLogSession (
	ssID text PRIMARY KEY,
	logMac text,
	logUserName text,
	logDatetime timestamp(0) DEFAULT localtimestamp
);

CREATE TABLE SLog (
	LogID text PRIMARY KEY,
	ModName text DEFAULT '',
	WorkStationCPUID text DEFAULT '',
	WorkStationName text DEFAULT '',
	WorkStationIP text DEFAULT '',
	SafeLevel text DEFAULT '',
	LogUserName text DEFAULT '',
	Opedatetime timestamp(0) DEFAULT localtimestamp,
	OpeResult text DEFAULT ''
);

CREATE TABLE SRemoteConfig (
	cfgID text PRIMARY KEY,
	cfgName text,
	cfgValue text
);

CREATE TABLE MsgWillSend (
	MsgID text PRIMARY KEY,
	PhoneNum text,
	MsgText text,
	senddate timestamp(0) DEFAULT localtimestamp
);

CREATE TABLE MsgHaveSend (
	MsgID text PRIMARY KEY,
	PhoneNum text,
	MsgText text,
	senddate timestamp(0),
	haveSendDate timestamp(0) DEFAULT localtimestamp
);

CREATE TABLE MsgErrorSend (
	MsgID text PRIMARY KEY,
	PhoneNum text,
	MsgText text,
	senddate timestamp(0),
	sendRet text DEFAULT ''
);

CREATE TABLE MsgHaveReceive (
	MsgID text PRIMARY KEY,
	PhoneNum text,
	MsgText text,
	receiveDate timestamp(0) DEFAULT localtimestamp
);

CREATE TABLE MsgPerBook (
	perID text PRIMARY KEY,
	perName text DEFAULT '',
	sex text DEFAULT '',
	mPhone text DEFAULT '',
	leiBie text DEFAULT '',
	hYCode text DEFAULT '',
	inHYDate text DEFAULT '',
	fPhone text DEFAULT '',
	workDW text DEFAULT '',
	workBM text DEFAULT '',
	workZW text DEFAULT '',
	faxCode text DEFAULT '',
	eMail text DEFAULT '',
	remark text DEFAULT '',
	regDate timestamp(0) DEFAULT localtimestamp
);

CREATE TABLE MsgPerBookCache (
	messageId text PRIMARY KEY,
	srcUserID text,
	srcUserName text DEFAULT '',
	dstUserID text,
	dstUserName text DEFAULT '',
	body text,
	machineDate timestamp(3) DEFAULT localtimestamp
);

CREATE TABLE msgConfig (
	msgcfID text PRIMARY KEY,
	isMaxMsg text DEFAULT '是',
	maxMsgCount integer DEFAULT 0
);
INSERT INTO msgConfig (msgcfID, isMaxMsg, maxMsgCount) VALUES ('1', '是', 1000);

CREATE TABLE MsgTaskMX (
	TaskID text,
	PhoneNum text
);

CREATE TABLE MsgTaskcurrDayCompleted (
	TaskID text,
	PhoneNum text,
	CompletedDatetime timestamp(0) DEFAULT localtimestamp
);

CREATE TABLE MsgTianTaskHZ (
	TaskID text PRIMARY KEY,
	TaskName text DEFAULT '',
	TextMsg text DEFAULT '',
	SQLMsg text DEFAULT '',
	SendTime integer DEFAULT 0,
	begdate date,
	enddate date
);

CREATE TABLE MsgZhouTaskHZ (
	TaskID text PRIMARY KEY,
	TaskName text DEFAULT '',
	TextMsg text DEFAULT '',
	SQLMsg text DEFAULT '',
	SendDate integer,
	SendTime integer DEFAULT 0,
	begdate date,
	enddate date
);

CREATE TABLE MsgYueTaskHZ (LIKE MsgZhouTaskHZ INCLUDING ALL);
CREATE TABLE MsgJiangeTaskHZ (LIKE MsgZhouTaskHZ INCLUDING ALL);

CREATE TABLE MsgFixDateTaskHZ (
	TaskID text PRIMARY KEY,
	TaskName text DEFAULT '',
	TextMsg text DEFAULT '',
	SQLMsg text DEFAULT '',
	SendDate date,
	SendTime integer DEFAULT 0
);

CREATE TABLE Doc_Staff (
	stfID text PRIMARY KEY,
	stfName text DEFAULT ''
);

CREATE TABLE DWorkPerReg (
	workPerRegID text PRIMARY KEY,
	userID text, userName text, perBasicCode text, perName text,
	sex text, birthday text, marry text, huiKouStyle text,
	whDepth text, hjAddr text, nowAddr text, lxCall text,
	perStyle text, iswork text, workStyle text, workAddr text,
	peixunWork text, jnDepth text, remark text
);

CREATE TABLE doc_membercardbasic (
	mcardid text PRIMARY KEY,
	mcardname text
);

CREATE TABLE doc_patron (
	ptrid text PRIMARY KEY,
	userID text, username text, ptrcode text, mcardname text,
	ptrname text, sex text, birthday text, mphone text,
	percard text, canusejine text, canusejifen text
);

CREATE TABLE member_banka (
	mberid text PRIMARY KEY,
	mbercode text, userid text, username text, mcardid text,
	zjm text, ptrid text, chongZhiJine text, canUseJine text,
	canUseJiFen text, jsXJ text
);

CREATE TABLE sprintschemeset (
	psetID text PRIMARY KEY,
	psetCode text DEFAULT '',
	modName text DEFAULT '',
	modChnName text DEFAULT '',
	printTitle text DEFAULT '',
	printFooter text DEFAULT '',
	isDefault text DEFAULT '否',
	printBinFile bytea
);
