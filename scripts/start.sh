#!/usr/bin/env bash
# Starts what the program needs (scripts/services.sh and a GreenMail SMTP server on port 3025, its
# web API on 8025), then the program on port 8080.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
if ! (exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null; then
    mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.13 -DoutputDirectory=target/greenmail
    nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.port=8025 \
        -jar target/greenmail/greenmail-standalone-2.1.13.jar >target/greenmail/greenmail.log 2>&1 &
fi
exec mvn -B spring-boot:run
