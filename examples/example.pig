REGISTER target/dwh-udfs-1.0-SNAPSHOT.jar;

members = LOAD 'examples/members.txt' AS (id:long, email:chararray, amount:chararray, day:chararray);
out = FOREACH members GENERATE
    id,
    com.linkedin.dwh.udf.string.NVL(email, 'none'),
    com.linkedin.dwh.udf.number.BigDecimalToString(amount),
    com.linkedin.dwh.udf.date.DateFormatToEpoch(day, 'yyyy-MM-dd', 'UTC'),
    com.linkedin.grandfathering.crc32Generator(email);
DUMP out;
