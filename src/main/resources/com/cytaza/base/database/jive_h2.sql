-- The tables of the base library. Dates are BIGINT milliseconds.

CREATE TABLE IF NOT EXISTS jiveID (
  idType            INTEGER NOT NULL PRIMARY KEY,
  id                BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS jiveProperty (
  name              VARCHAR(100) NOT NULL PRIMARY KEY,
  propValue         VARCHAR(4000) NOT NULL
);

CREATE TABLE IF NOT EXISTS jiveUser (
  userID            BIGINT NOT NULL PRIMARY KEY,
  username          VARCHAR(64) NOT NULL UNIQUE,
  passwordHash      VARCHAR(128) NOT NULL,
  name              VARCHAR(100),
  nameVisible       INTEGER NOT NULL,
  email             VARCHAR(100),
  emailVisible      INTEGER NOT NULL,
  creationDate      BIGINT NOT NULL,
  modificationDate  BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS jiveUserProp (
  userID            BIGINT NOT NULL,
  name              VARCHAR(100) NOT NULL,
  propValue         VARCHAR(4000) NOT NULL,
  PRIMARY KEY (userID, name)
);

CREATE TABLE IF NOT EXISTS jiveGroup (
  groupID           BIGINT NOT NULL PRIMARY KEY,
  name              VARCHAR(100) NOT NULL,
  description       VARCHAR(255),
  creationDate      BIGINT NOT NULL,
  modificationDate  BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS jiveGroupUser (
  groupID           BIGINT NOT NULL,
  userID            BIGINT NOT NULL,
  administrator     INTEGER NOT NULL,
  PRIMARY KEY (groupID, userID, administrator)
);

CREATE TABLE IF NOT EXISTS jiveUserPerm (
  objectType        INTEGER NOT NULL,
  objectID          BIGINT NOT NULL,
  userID            BIGINT NOT NULL,
  permissionType    INTEGER NOT NULL,
  permission        INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS jiveGroupPerm (
  objectType        INTEGER NOT NULL,
  objectID          BIGINT NOT NULL,
  groupID           BIGINT NOT NULL,
  permissionType    INTEGER NOT NULL,
  permission        INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS jivePoll (
  pollID            BIGINT NOT NULL PRIMARY KEY,
  objectType        INTEGER NOT NULL,
  objectID          BIGINT NOT NULL,
  userID            BIGINT,
  name              VARCHAR(255) NOT NULL,
  description       VARCHAR(4000),
  pollMode          BIGINT NOT NULL,
  creationDate      BIGINT NOT NULL,
  modificationDate  BIGINT NOT NULL,
  startDate         BIGINT NOT NULL,
  endDate           BIGINT NOT NULL,
  expireDate        BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS jivePollOption (
  pollID            BIGINT NOT NULL,
  optionIndex       INTEGER NOT NULL,
  optionText        VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS jivePollVote (
  pollID            BIGINT NOT NULL,
  userID            BIGINT,
  guestID           VARCHAR(255),
  optionIndex       INTEGER NOT NULL,
  voteDate          BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS jiveReadStatSession (
  sessionID         BIGINT NOT NULL PRIMARY KEY,
  visitorID         VARCHAR(255),
  creationDate      BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS jiveHTTPReadStatSession (
  sessionID         BIGINT NOT NULL PRIMARY KEY,
  referrer          VARCHAR(255),
  userAgent         VARCHAR(255),
  IP                VARCHAR(64),
  country           VARCHAR(64),
  bytesSent         BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS jiveNNTPReadStatSession (
  sessionID         BIGINT NOT NULL PRIMARY KEY,
  bytesSent         BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS jiveReadStat (
  readStatID        BIGINT NOT NULL PRIMARY KEY,
  objectType        INTEGER NOT NULL,
  objectID          BIGINT NOT NULL,
  creationDate      BIGINT NOT NULL,
  userID            BIGINT,
  sessionID         BIGINT NOT NULL
);
