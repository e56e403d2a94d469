#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates the database,
# user and table that config.yml and schema.sql name. Safe to run twice.
set -e
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -e "CREATE DATABASE IF NOT EXISTS timecard;
CREATE USER IF NOT EXISTS 'timecard'@'localhost' IDENTIFIED BY 'timecard';
GRANT ALL ON timecard.* TO 'timecard'@'localhost';"
mysql timecard < src/main/resources/schema.sql
