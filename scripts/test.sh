#!/usr/bin/env bash
# Starts what the tests need (scripts/services.sh), then builds and runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B test
