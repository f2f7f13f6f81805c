#!/bin/sh
# Stand-in for the monitored server's start script: it only records, in the working
# directory it is run from, that it was called and with which arguments.
echo "startApplicationsManager.sh $*" >> start_calls.txt
