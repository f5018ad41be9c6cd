-- The example's one user: admin, password admin (passwordHash is the SHA-256 hex digest).
MERGE INTO jiveUser (userID, username, passwordHash, name, nameVisible, email, emailVisible,
    creationDate, modificationDate)
  KEY (userID)
  VALUES (1, 'admin', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918',
    'Administrator', 1, 'admin@example.com', 0, 0, 0);
