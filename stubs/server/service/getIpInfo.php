{"code":0,"data":{"ip":"127.0.0.1","country":"China","country_id":"CN"}}
