#!/bin/sh
# Builds the library and runs all its tests.
set -e
cd "$(dirname "$0")/.."
mvn -B test
