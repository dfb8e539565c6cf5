-- Tables of the README's example. Widths follow the strategies' MAX_LENGTH constants.

-- AggregateInfoStrategy, aggregation "Operations": Group0 logger, Group1 operation.
CREATE TABLE IF NOT EXISTS Operations (
    Registered TIMESTAMP NOT NULL,
    HostName VARCHAR(32),
    Group0 VARCHAR(64),
    Group1 VARCHAR(64),
    Calls INT,
    DurationAvg DOUBLE PRECISION,
    DurationMin DOUBLE PRECISION,
    DurationMax DOUBLE PRECISION,
    Failures INT,
    Timeouts INT
);

-- AggregateFunctionInfoStrategy, tableName "Parameters": Group0 logger, Group1 operation,
-- Group2 the first parameter, then one value a function.
CREATE TABLE IF NOT EXISTS Parameters (
    Registered TIMESTAMP NOT NULL,
    HostName VARCHAR(32),
    Group0 VARCHAR(64),
    Group1 VARCHAR(64),
    Group2 VARCHAR(64),
    Value0 INT,
    Value1 INT
);

-- MessageStrategy: Group0 logger, Group1 method and line, one column a message.
CREATE TABLE IF NOT EXISTS LogMessages (
    Registered TIMESTAMP NOT NULL,
    HostName VARCHAR(32),
    Group0 VARCHAR(64),
    Group1 VARCHAR(64),
    Message0 VARCHAR(255),
    Message1 VARCHAR(255),
    Message2 VARCHAR(255),
    Priority INT,
    Error VARCHAR(255)
);
