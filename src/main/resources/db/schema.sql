-- Schema of the service layer on PostgreSQL: only the tables and columns the code uses, and the seed
-- rows its jobs need. Loaded by bin/setup-db.sh.

-- Account type names and codes, read by GlobalInitializer into the wire account map.
CREATE TABLE AccountTypesMapping (
    AccountTypeInt    INTEGER     NOT NULL PRIMARY KEY,
    AccountTypeString VARCHAR(40) NOT NULL
);
INSERT INTO AccountTypesMapping (AccountTypeInt, AccountTypeString) VALUES
    (1, 'Checking'), (2, 'Savings'), (3, 'CreditCard'), (4, 'Loan'), (5, 'Mortgage');
