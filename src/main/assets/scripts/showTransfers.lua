Display:showScreen("Transfers");
Display:getComponent("transferGroup"):setProgressTaskManager(ProgressTaskManager:getInstance());
return Display:getComponent("transferGroup");
